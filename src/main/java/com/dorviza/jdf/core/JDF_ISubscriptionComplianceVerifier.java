package com.dorviza.jdf.core;

public interface  JDF_ISubscriptionComplianceVerifier {
  //~ Methods ----------------------------------------------------------------------------------------------------------

  public boolean compliesWith(JDF_TSubscription aSubscription);
}
