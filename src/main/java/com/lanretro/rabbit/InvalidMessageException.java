/*
 * Unchecked error for a delivery whose content type or headers cannot be used.
 */
package com.lanretro.rabbit;

class InvalidMessageException extends RuntimeException {

    InvalidMessageException(String message) {
        super(message);
    }
}
