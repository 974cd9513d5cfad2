package com.soltevo.moha_lasquale;

final class Audio565713$16 implements StreamInfoTask.DownloadCallback {
    final Audio565713 this$0;
    final AudioItem val$item;
     Audio565713$16(Audio565713 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;

    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio565713.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i) {
        default:
            break;
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
}
      
    }
}
