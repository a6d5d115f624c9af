/*
 * The bill payment receipt screen: the same work as ReceiptsActivity under its own title.
 */
package ir.talbetix.bam;

public class EbillHistoryActivity extends ReceiptsActivity {
}
