package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.os.AsyncTask;

/** A background fetch of track info; its result reaches the listener on the main thread. */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
