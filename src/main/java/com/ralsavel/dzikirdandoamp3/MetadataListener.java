package com.ralsavel.dzikirdandoamp3;

    /**
     * Passes metadata results for one item back to its Audio214880 owner.
     */
    final class MetadataListener implements MetadataFetchTask.ResultListener
    {
        private final Audio214880 owner;
        private final AudioItem item;

        MetadataListener(Audio214880 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(final PlaybackResult result)
        {
            Audio214880.access$3100(owner, item, result);
        }

        @Override
        public final void onError(final String errorDetails, final int errorCode)
        {
            // Only codes -3 and -1 keep errorDetails in owner.lastBadHtml; every other code is
            // dropped, and no error is shown.
            switch (errorCode)
            {
                case -3:
                case -1:
                    owner.lastBadHtml = errorDetails;
                    break;

                default:
                    break;
            }
        }
    }
