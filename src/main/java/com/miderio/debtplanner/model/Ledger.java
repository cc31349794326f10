/*
 * Carries one ledger entry; the single constructor copies each argument into the field of the same
 * name, with id going to _id. Nothing here derives subTotal or checks amounts, so callers must
 * supply consistent values.
 */
package com.miderio.debtplanner.model;

public class Ledger {
    public long _id;
    public String payee_name;
    public String status;
    public double amount;
    public long check_num;
    public String memo;
    public String category;
    public String type;
    public int account_id;
    public String transaction_date;
    /**
     * Package-private, unlike most fields, so only classes in this package can read it.
     */
    String create_date;
    public double subTotal;

    public Ledger(long id, String payee_name, String status, double amount, long check_num, String memo, String category, String type,
                  int account_id, String transaction_date, String create_date, double subTotal) {
        this._id = id;
        this.payee_name = payee_name;
        this.status = status;
        this.amount = amount;
        this.check_num = check_num;
        this.memo = memo;
        this.category = category;
        this.type = type;
        this.account_id = account_id;
        this.transaction_date = transaction_date;
        this.create_date = create_date;
        this.subTotal = subTotal;
    }
}
