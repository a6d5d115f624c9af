package ir.talbetix.bam;

public class SessionInfo {

	public String sessionCookie;
	public String xsrfCookie;
}
