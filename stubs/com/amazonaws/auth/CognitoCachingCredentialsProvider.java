/* Stand-in for the cloud SDK's sign-in credentials provider: it takes the pool id and region and keeps nothing; the record stand-in sends no credentials. */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
