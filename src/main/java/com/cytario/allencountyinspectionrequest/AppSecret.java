/*
 * Plain holder for a title and message with start and end dates, a numeric version check, a
 * platform name and two blocking flags, read and written through getters and setters. The
 * no-argument constructor blanks title and message and clears both flags, leaving dates and
 * platform null; the full constructor sets every field except platform and
 * blockingCallVersionCheck.
 */
package com.cytario.allencountyinspectionrequest;

public class AppSecret {
    public String title;
    public String message;
    public String startDate;
    public String endDate;
    /**
     * versionCheck starts at 0.0 and both flags at false through their initializers; these four
     * fields are package-private, so same-package code can also set them directly.
     */
    double versionCheck=0.00;
    String platform;
    boolean blockingCall=false;
    boolean blockingCallVersionCheck=false;

    public AppSecret() {
        this.title = "";
        this.message = "";
        this.blockingCall = false;
        this.blockingCallVersionCheck = false;
    }

    public AppSecret(String title, String message, String startDate, String endDate, double versionCheck, boolean blockingCall) {
        this.title = title;
        this.message = message;
        this.startDate = startDate;
        this.endDate = endDate;
        this.versionCheck = versionCheck;
        this.blockingCall = blockingCall;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public double getVersionCheck() {
        return versionCheck;
    }

    public void setVersionCheck(double versionCheck) {
        this.versionCheck = versionCheck;
    }

    public boolean isBlockingCall() {
        return blockingCall;
    }

    public void setBlockingCall(boolean blockingCall) {
        this.blockingCall = blockingCall;
    }

    public boolean isBlockingCallVersionCheck() {
        return blockingCallVersionCheck;
    }

    public void setBlockingCallVersionCheck(boolean blockingCallVersionCheck) {
        this.blockingCallVersionCheck = blockingCallVersionCheck;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Only checks that the given string is non-null and non-empty; its content and this object's
     * own dates are not parsed or compared, so "x" gives true and null or "" gives false.
     */
    public boolean hasValidDate(String dateStartToValidate) {
        if(dateStartToValidate!=null && dateStartToValidate.isEmpty()==false){
            return true;
        }else return false;
    }
}
