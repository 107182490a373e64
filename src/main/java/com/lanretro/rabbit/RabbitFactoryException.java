/*
 * Unchecked error raised when connection settings, such as the AMQP URI, cannot be applied.
 */
package com.lanretro.rabbit;

class RabbitFactoryException extends RuntimeException {

    public RabbitFactoryException(String message) {
        super(message);
    }

    public RabbitFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
