/*
 * Holds a login, a password and an optional MAC address string as plain mutable fields, and
 * reports whether the login and password are both filled in.
 */
package app.credentials;

public class Credentials {
    private String login;
    private String password;
    private String mac;
    
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String senha) {
        this.password = senha;
    }
    
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Credentials(String login, String senha, String mac)
    {
        this.login = login;
        this.password = senha;
        this.mac = mac;
    }
    
    /**
     * Leaves mac null, so callers that hash or read the MAC need the three-argument constructor.
     */
    public Credentials(String login, String senha)
    {
        this.login = login;
        this.password = senha;
    }
    
    /**
     * True only when both strings have at least one character; a null login or password throws
     * NullPointerException instead of returning false.
     */
    public boolean isComplete()
    {
        return (this.login.length() != 0) && (this.password.length() != 0);
    }
}
