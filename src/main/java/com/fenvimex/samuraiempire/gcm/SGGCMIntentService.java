package com.fenvimex.samuraiempire.gcm;

import com.fenvimex.platform.gcm.FenvimexGCMIntentService;

/**
 * The game's GCM service, named by SGGCMBroadcastReceiver.
 */
public class SGGCMIntentService extends FenvimexGCMIntentService {
}
