// Stand-in for GeckoView's AllowOrDeny (the browser engine can't be had here).
package org.mozilla.geckoview;

public enum AllowOrDeny {
  ALLOW,
  DENY
}
