// Stand-in for org.chromium.support_lib_boundary.WebSettingsBoundaryInterface (androidx.webkit AAR).
package org.chromium.support_lib_boundary;

public interface WebSettingsBoundaryInterface {
    void setAlgorithmicDarkeningAllowed(boolean allow);
}
