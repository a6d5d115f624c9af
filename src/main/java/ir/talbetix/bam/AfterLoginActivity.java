/*
 * The signed-in screen: the launcher's page and bridge again, now with the session cookies.
 */
package ir.talbetix.bam;

public class AfterLoginActivity extends MainActivity {
}
