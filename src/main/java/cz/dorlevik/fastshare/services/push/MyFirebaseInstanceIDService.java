package cz.dorlevik.fastshare.services.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Handles Instance Tokens and its generation.
 * <p/>
 * Only handles newly generated instance tokens
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        // The value is only logged; this method neither stores nor forwards it anywhere.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("FBInstanceIDService", "Refreshed token: " + token);
    }
}
