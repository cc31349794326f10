/*
 * Holds one ledger account and its balance; toString joins name and type with " - ", so an account
 * named Checking of type Bank shows as "Checking - Bank".
 */
package com.miderio.debtplanner.model;

public class LedgerAccount {
    public long _id;
    public double balance;
    String create_date;
    public String name;
    String profile;
    public String type;

    public LedgerAccount(long id, double balance, String create_date, String name, String profile, String type) {
        this._id = id;
        this.balance = balance;
        this.create_date = create_date;
        this.name = name;
        this.profile = profile;
        this.type = type;
    }


    public String toString() {
        return this.name + " - " + this.type;
    }
}
