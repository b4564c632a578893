/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

public interface IPinListener {
    boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin);
    boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin);
    boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin);
}
