package com.welvavia.feedly;

/**
 * Package-private and empty, so it is visible only inside com.welvavia.feedly.
 */
class Browser
{
}
