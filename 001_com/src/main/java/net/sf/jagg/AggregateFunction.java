/*
 * Declares an aggregate's lifecycle of init, iterate per value, merge and terminate, plus an
 * in-use flag and replication.
 */
package net.sf.jagg;

public interface AggregateFunction {

	public void init();

	public void iterate( Object value );

	public void merge( AggregateFunction other );

	public Object terminate();

	// aggregate function metadata
	public String getProperty(); // property to aggregate

	public boolean isInUse();

	public void setInUse( boolean b );

	public AggregateFunction replicate();

}
