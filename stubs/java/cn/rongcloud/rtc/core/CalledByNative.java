// Stand-in for the media engine's CalledByNative annotation: marks the Java members that the
// engine's native side calls. Kept at run time so that the stand-in audio device module can find
// them by reflection, as the native side finds them by name.
package cn.rongcloud.rtc.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface CalledByNative {
}
