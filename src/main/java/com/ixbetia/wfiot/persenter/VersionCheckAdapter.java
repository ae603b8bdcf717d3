/*
 * Receives VersionCheck's download progress as a percentage, completion after unpacking, and
 * notFound for any failure or when no update applies.
 */
package com.ixbetia.wfiot.persenter;

public interface VersionCheckAdapter {
    void completion();

    void progress(float percentage);

    void notFound();
}
