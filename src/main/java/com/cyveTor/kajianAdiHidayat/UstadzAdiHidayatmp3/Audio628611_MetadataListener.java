package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/**
 * Reports results for the item captured at construction.
 */
final class Audio628611$16 implements HtmlFetchTask.Listener {

    Audio628611$16(Audio628611 audio628611Audio628620, AudioItem audio) {
        outer = audio628611Audio628620;
        item = audio;
    }

    @Override
    public final void onMetadataLoaded(ListenerStats metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorStatus, int resId) {
        // Only codes -3 and -1 store errorStatus; other errors are ignored.
        if (resId == -3 || resId == -1)
            outer.lastHtml = errorStatus;
    }

    final Audio628611 outer;
    final AudioItem item;
}
