/*
 * Supplies HTTP credentials for admin requests, with a fixed user name and the password given when
 * the object is built.
 */
package nl.talrivel.ops.extensions;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class AdminAuthenticator extends Authenticator
{
    private String password;
    AdminAuthenticator(String password)
    {
        this.password = password;
    }
    @Override
    protected final PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication("MxAdmin", this.password.toCharArray());
    }
}
