package cc.fwtech;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the outside base activity that the sample's MainActivity extends. No registry serves
 * that library; this plain Activity offers the one member MainActivity calls.
 */
public class fwActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
