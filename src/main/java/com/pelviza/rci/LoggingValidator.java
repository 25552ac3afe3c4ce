package com.pelviza.rci;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class logs a debug message instead of throwing an IllegalStateException when the checkState function fails, or
 * an IllegalArgumentException when the checkArgument function fails.
 */
public class LoggingValidator implements Validator {

  private static final Logger log = LoggerFactory.getLogger(LoggingValidator.class);

  @Override
  public void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      // A failed check is only logged at debug level and execution continues, so callers must
      // tolerate invalid input passing through.
      log.debug(errorMessageTemplate, errorMessageArgs);
    }
  }

  @Override
  public void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      log.debug(errorMessageTemplate, errorMessageArgs);
    }
  }

}
