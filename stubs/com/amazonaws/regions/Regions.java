/* Stand-in for the cloud SDK's region list: only the region the project names. */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
