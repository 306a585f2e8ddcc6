package smile.ringotel.it.registration.ringophone.qr_reader.utils;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode that the detector found and tells the listener of it when it is first seen.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final BarcodeDetectorListener listener;

    public BarcodeGraphicTracker( BarcodeDetectorListener listener ) {
        this.listener = listener;
    }

    @Override
    public void onNewItem( int id, Barcode item ) {
        if( listener != null && item != null ) {
            listener.onObjectDetected( item );
        }
    }

    public interface BarcodeDetectorListener {

        void onObjectDetected( Barcode barcode );
    }
}
