package se.bramelix.myheatpump;

import android.content.Context;

/** The object that the portal's JavaScript reaches as "Android". */
public class WebAppInterface {

    private Context mContext;

    public WebAppInterface(Context context) {
        mContext = context;
    }
}
