// Stand-in for Google Directions' DirectionCallback.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {

    /** Called with the directions and the JSON body they were read from. */
    void onDirectionSuccess(Direction direction, String rawBody);

    /** Called when no answer could be had. */
    void onDirectionFailure(Throwable t);
}
