/*
 * Declares an empty class with only a package-private no-argument constructor.
 */
package com.norberex.lovedetector;

class EmptyHolder {
  EmptyHolder() {}
}
