package com.miderio.debtplanner.model;

/**
 * A user account as the backend's user endpoints send and receive it.
 */
public class Users {
    public String _id;
    public String name;
    public String email;
    public String phone;
    public String password;
    public String token;
}
