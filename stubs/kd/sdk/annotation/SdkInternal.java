/* Stand-in for the platform's SdkInternal: marks what is not for outside use. */
package kd.sdk.annotation;

public @interface SdkInternal {
}
