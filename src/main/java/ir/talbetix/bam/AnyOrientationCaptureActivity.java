/*
 * The scan library's capture screen, declared in the manifest so that it turns with the device.
 */
package ir.talbetix.bam;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
