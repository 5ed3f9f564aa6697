// Declares the framework's Bundle for aidl (no framework.aidl is installed); generates nothing.
package android.os;

parcelable Bundle;
