// Stand-in for the host platform's data set: the rows of one query, read once or copied.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final List<Row> rows;
	private int next;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	public DataSet copy() {
		return new DataSet(rows);
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.subList(next, rows.size()).iterator();
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		return rows.get(next++);
	}

	@Override
	public void close() {
	}
}
