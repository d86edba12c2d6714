/*
 * Declaration order is the ranking, so reordering constants changes which messages pass.
 */
package by.pellevan.med;

/**
 * Log levels in rising order, as MedLogger compares them. Off is last, so with Off as the minimum
 * level every ordinary message is dropped.
 */
public enum LogLevel {
    Debug, Info, Warning, Error, Off
}
