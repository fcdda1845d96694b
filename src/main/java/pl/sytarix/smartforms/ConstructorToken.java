package pl.sytarix.smartforms;

/**
 * Marker parameter type of the TimeoutHandler constructor.
 */
class ConstructorToken {
}
