/*
 * Subscription states; the premium screen adds a renew or expiry line only for ACTIVE and CANCEL.
 */
package kr.pelvara.common.setting.premium;

public enum SubscribeState {
   NONE,
   ACTIVE,
   CANCEL,
   EXPIRED
}
