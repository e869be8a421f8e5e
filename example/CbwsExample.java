//short example of the library: run against a CBWS server, such as the stand-in in stubs/
//java -cp target/classes example/CbwsExample.java URL LOGIN PASSWORD
import renronor.CBWS;
import renronor.accountResponse;
import renronor.genResponse;

public class CbwsExample {
    
    public static void main(String[] args)
    {
        CBWS cbws = new CBWS(args[0], args[1], args[2]);
        String phone = "0811111111";
        
        show("addAccount", cbws.addAccount(phone, "basic", 1));
        
        accountResponse acc = cbws.getAccount(phone);
        if (acc == null) { System.out.println("getAccount: no answer"); }
        else
        {
            System.out.println("getAccount: " + acc.getResCode() + " id " + acc.getId() + ", phone "
                    + acc.getPhoneNumb() + ", plan " + acc.getPlanName() + ", status " + acc.getStatus());
        }
        
        show("addBlackListMember", cbws.addBlackListMember(phone, "0822222222"));
        show("getBlackList", cbws.getBlackList(phone));
    }
    
    //result code and description, or no answer
    private static void show(String op, genResponse res)
    {
        System.out.println(op + ": " + (res == null ? "no answer" : res.getResCode() + " " + res.getDescript()));
    }
}
