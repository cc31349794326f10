/*
 * Holds one debt's details, mostly as text, with integer flags for biweekly, fixed and reallocate
 * settings. Values are stored as given; getFirstFee is the one method that parses them, turning
 * balance and rate text into a monthly interest figure. toString returns the name, so anything
 * that prints the object shows it.
 */
package com.miderio.debtplanner.model;

public class Debt {
    private long id;
    private String name;
    /**
     * Balance, rates and amounts are kept as text; getFirstFee parses balance and either apr or
     * promoApr.
     */
    private String balance;
    private String apr;
    private String payment;
    private String minPayment;
    private String promoApr;
    private String promoLength;
    private String firstFee;

    private String day;
    private int order;

    private String creditLimit;
    /**
     * Integer flags that the constructors set only to 0 or 1; the setters accept any int.
     */
    private int is_biweekly;
    private int is_fixed;
    private int is_reallocate;
    private String type;
    private String profile;

    /**
     * Sets only name and id; every other field stays null or zero, so getters other than the two
     * promo ones can return null.
     */
    public Debt(String name, long id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Fills every text field with an empty string and sets is_reallocate to 1, where the other
     * constructor leaves it at 0.
     */
    public Debt() {
        this.name = "";
        this.balance = "";
        this.apr = "";
        this.payment = "";
        this.minPayment = "";
        this.promoApr = "";
        this.promoLength = "";
        this.firstFee = "";
        this.day = "";
        this.order = 0;
        this.creditLimit = "";
        this.is_biweekly = 0;
        this.is_fixed = 0;
        this.is_reallocate = 1;
        this.type = "";
        this.profile = "";
    }

    public long getId() {
        return id;
    }

    /**
     * Takes an int although id is a long, so only int-range values can be set here.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getApr() {
        return apr;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public String getPayment() {
        return payment;
    }

    public String getMinPayment() {
        return minPayment;
    }

    public void setMinPayment(String minPayment) {
        this.minPayment = minPayment;
    }

    public String getCreditLimit() {
        return this.creditLimit;
    }

    public void setCreditLimit(String creditLimit) {
        this.creditLimit = creditLimit;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    /**
     * Returns an empty string instead of null, which getFirstFee relies on to choose the regular
     * rate.
     */
    public String getPromoRate() {
        if (this.promoApr == null) {
            return "";
        } else {
            return this.promoApr;
        }
    }

    public void setPromoRate(String promoApr) {
        this.promoApr = promoApr;
    }

    public String getPromoTime() {
        if (this.promoLength == null) {
            return "";
        } else {
            return this.promoLength;
        }
    }

    public void setPromoTime(String promoLength) {
        this.promoLength = promoLength;
    }

    /**
     * Computes one month's interest: rate percent divided by 100 and by 12, times the balance.
     * With apr "12" and balance "1000", interest is 0.01 and the result is "10.0".
     */
    public String getFirstFee() {
        double interest;
        double balance;

        // An empty promo rate means the regular apr is used; any other promo text replaces it.
        if (getPromoRate() != null && getPromoRate().equals("")) {
            interest = Double.valueOf(this.getApr().replaceAll(",", ".")) / 100.0 / 12;
            // Throws NumberFormatException when the balance or rate text is empty or not numeric;
            // a decimal comma reads as a period.
            balance = Double.valueOf(this.getBalance().replaceAll(",", "."));

        } else {

            interest = Double.valueOf(this.getPromoRate().replaceAll(",", ".")) / 100.0 / 12;
            balance = Double.valueOf(this.getBalance().replaceAll(",", "."));

        }

        double newCost = interest * balance;


        return String.valueOf(newCost);

    }

    public void setFirstFee(String firstFee) {
        this.firstFee = firstFee;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }


    public String toString() {
        return name;
    }

    public int getFixed() {
        return is_fixed;
    }

    public void setFixed(int is_fixed) {
        this.is_fixed = is_fixed;
    }

    public int getReAllocate() {
        return is_reallocate;
    }

    public void setReAllocate(int is_reallocate) {
        this.is_reallocate = is_reallocate;
    }

    public int getBiWeekly() {
        return is_biweekly;
    }

    public void setBiWeekly(int is_biweekly) {
        this.is_biweekly = is_biweekly;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

}
