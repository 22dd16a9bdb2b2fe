// Declares android.os.Bundle to aidl, which ships no declaration of it.
package android.os;

parcelable Bundle;
