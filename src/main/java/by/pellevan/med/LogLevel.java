package by.pellevan.med;

/**
 * Log levels in rising order; MedLogger drops messages below its level, and Off passes nothing
 * lower than itself.
 */
public enum LogLevel {
    Debug, Info, Warning, Error, Off
}
