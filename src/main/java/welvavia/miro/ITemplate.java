/*
 * Contract for a template that renders its arguments into one string.
 */
package welvavia.miro;

public interface ITemplate {

	String process(Object...args);
}
