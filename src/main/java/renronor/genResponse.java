/*
 * Carries a phone number, a numeric result code and a description text, set by the three-value
 * constructor or by setters and read through getters.
 */
package renronor;

public class genResponse {
    private int resCode;
    private String descript;
    private String phoneNumber;
    
    /**
     * Starts with result code 0 and empty strings rather than null for the description and phone
     * number.
     */
    public genResponse(){
        resCode=0;descript="";phoneNumber="";
    }
    
    public genResponse(String phone,int resCode,String descript){
         phoneNumber=phone;this.resCode=resCode;this.descript=descript;
    }

    public void setResCode(int resCode) {
        this.resCode=resCode;
    }

    public void setDescript(String descript) {
        this.descript=descript;
    }

    public void setPhoneNumb(String phone) {
        this.phoneNumber=phone;
    }

    public String getPhoneNumb() {
        return phoneNumber;
    }

    public int getResCode() {
        return resCode;
    }

    public String getDescript() {
        return descript;
    }
}
