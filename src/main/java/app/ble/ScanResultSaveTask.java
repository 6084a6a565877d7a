/*
 * Handles one BLE scan result on an AsyncTask background thread by passing it to a newly built
 * BleScanHandler. Any exception is logged under "db exception" and swallowed. The task has no
 * result, so callers get no success or failure signal.
 */
package app.ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvitix.ble_plugin.BleScanHandler;

public class ScanResultSaveTask extends AsyncTask<Void,Void,Void> {
    public Context context;
    public ScanResult scanResult;
    public ScanResultSaveTask(ScanResult scanResult, Context context){
        this.scanResult = scanResult;
        this.context = context;
    }
    @Override
    protected Void doInBackground(Void... params) {
        try{
              BleScanHandler scanHandler = new BleScanHandler(context);
              scanHandler.onScanResult(scanResult);
        } catch (Exception e){
           Log.d("db exception", e.toString());
        }

        return null;
    }

}
