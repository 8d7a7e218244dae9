package com.velnenor.android.hostapp.sbh56.analytics;

import com.velnenor.android.hostapp.sbh56.R;

interface GaGtmConstants {
    /**
     * Raw resource of the default Google Tag Manager container
     */
    int DEFAULT_CONTAINER = R.raw.gtm_analytics;

    /**
     * Container id passed to GaGtmHelper.init together with DEFAULT_CONTAINER.
     */
    String CONTAINER_ID = "GTM-XXXXXX";

}
