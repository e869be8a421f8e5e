/*
 * Holds one account's id, phone number, status and plan name plus a result code, filled either by
 * the four-value constructor or field by field through setters and read back through getters; no
 * method checks or converts its input.
 */
package renronor;

public class accountResponse {
    private int id;
    private String phoneNumber;
    private int status;
    private String planName;
    private int resCode;
    
    public accountResponse(){
        id=0;phoneNumber="";status=0;planName="";phoneNumber="";resCode=-1;
    }
    
    /**
     * resCode is not assigned here, so it keeps Java's default of 0, whereas the no-argument
     * constructor starts it at -1.
     */
    public accountResponse(int id, String phone, int status, String planName){
        this.id=id;phoneNumber=phone;this.status=status;this.planName=planName;
    }

    public void setResCode(int resCode) {
        this.resCode=resCode;
    }
    
    public void setId(int id) {
        this.id=id;
    }

    public void setPhoneNumb(String phone) {
        this.phoneNumber=phone;
    }

    public void setStatus(int status) {
        this.status=status;
    }

    public void setPlanName(String planName) {
        this.planName=planName;
    }

    public int getResCode() {
        return resCode;
    }

    
    public int getId() {
        return id;
    }

    public String getPhoneNumb() {
        return phoneNumber;
    }

    public int getStatus() {
        return status;
    }

    public String getPlanName() {
        return planName;
    }
}
