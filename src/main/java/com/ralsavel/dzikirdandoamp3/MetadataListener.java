package com.ralsavel.dzikirdandoamp3;

    /**
     * Passes metadata results for one item back to its Audio214880 or Audio214890 owner.
     */
    final class MetadataListener implements MetadataFetchTask.ResultListener
    {
        private final Audio214880 owner;
        final Audio214890 audio;
        private final AudioItem item;

        MetadataListener(Audio214880 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            audio = null;
            item = audioItem;
        }

        MetadataListener(Audio214890 audio, AudioItem item)
        {
            this.owner = null;
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata result)
        {
            if (owner != null)
            {
                owner.showTrackInfo(item, result);
            }
            else
            {
                audio.showTrackInfo(item, result);
            }
        }

        @Override
        public final void onError(final String url, final int errorCode)
        {
            // Only codes -3 and -1 keep the url in lastBadHtml; every other code is
            // dropped, and no error is shown.
            switch (errorCode)
            {
                case -3:
                case -1:
                    if (owner != null)
                    {
                        owner.lastBadHtml = url;
                    }
                    else
                    {
                        audio.lastBadHtml = url;
                    }
                    break;

                default:
                    break;
            }
        }
    }
