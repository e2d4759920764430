package com.facebook.ods;

import com.facebook.swift.fbagent.OBCValueList;
import com.google.common.annotations.VisibleForTesting;

/**
 * Interface that abstracts sending ODS counters.
 *
 */
@VisibleForTesting
interface Sink {
  /**
   * May throw. OBCIpcClient.send retries anything except InterruptedException.
   */
  void sendData(OBCValueList values) throws InterruptedException;
}
