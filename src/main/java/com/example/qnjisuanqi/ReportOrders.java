/*
 * Plain data holder for one order record: private fields with a getter and setter each, and no
 * validation, defaults or derived values.
 */
package com.example.qnjisuanqi;

public class ReportOrders {

    /**
     * Primitive fields such as id, status, platform and price stay 0, and booleans false, until
     * set, so an unset value cannot be told apart from a real 0 or false.
     */
    private int id;
    private int status;
    /**
     * Typed as Object, so whatever value is assigned is kept as is and callers must cast or check
     * it themselves.
     */
    private Object appleProductId;
    private String vipType;
    private String packageType;
    private int platform;
    private boolean isCharged;
    private boolean isUpgraded;
    private boolean isApp;
    private String prepayId;
    /**
     * Stored as an int; this class applies no unit or scale.
     */
    private int price;
    private boolean reported;
    private String thirdOrderInfo;
    /**
     * Expiry, creation and update times are kept as unparsed strings; no format is checked here.
     */
    private String expiryDate;
    private String tradeNo;
    private String createdAt;
    private String updatedAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getAppleProductId() {
        return appleProductId;
    }

    public void setAppleProductId(Object appleProductId) {
        this.appleProductId = appleProductId;
    }

    public String getVipType() {
        return vipType;
    }

    public void setVipType(String vipType) {
        this.vipType = vipType;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    /**
     * Named isIsCharged so that, under JavaBeans naming, the derived boolean property is
     * isCharged, the same as the field; isIsUpgraded and isIsApp follow the same pattern.
     */
    public boolean isIsCharged() {
        return isCharged;
    }

    public void setIsCharged(boolean isCharged) {
        this.isCharged = isCharged;
    }

    public boolean isIsUpgraded() {
        return isUpgraded;
    }

    public void setIsUpgraded(boolean isUpgraded) {
        this.isUpgraded = isUpgraded;
    }

    public boolean isIsApp() {
        return isApp;
    }

    public void setIsApp(boolean isApp) {
        this.isApp = isApp;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * Unlike the other boolean fields, reported has no is prefix, so its accessor is plain
     * isReported and its property is reported.
     */
    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getThirdOrderInfo() {
        return thirdOrderInfo;
    }

    public void setThirdOrderInfo(String thirdOrderInfo) {
        this.thirdOrderInfo = thirdOrderInfo;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }


}
