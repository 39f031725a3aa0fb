/*
 * Declares an empty public controller class with no members.
 */
package com.welvavia.feedly;

public class ArticleController {
}
