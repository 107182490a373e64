/*
 * Unchecked error thrown once RabbitFactory is marked dead after an SSL failure.
 */
package com.lanretro.rabbit;

class DeadRabbitFactoryException extends RuntimeException {

    DeadRabbitFactoryException(String message) {
        super(message);
    }

    DeadRabbitFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
