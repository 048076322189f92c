/*
 * Wraps a chart dataset in a uniform row/column table view, choosing an adapter by the dataset's
 * exact canonical class name. Both adapters reach the dataset only through reflection, so callers
 * hand in a plain Object. The category adapter passes the dataset's own row keys, column keys and
 * cell lookup straight through. The time-series adapter builds rows from series keys and columns
 * from the periods of the first series. Every reflective or lookup failure is rethrown as an
 * unchecked RuntimeException.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool.gadget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.time.TimeSeries;

public class ChartDataTableAdapterFactory {
	private static final String CATEGORY_DATASET_CLASS_NAME = "org.jfree.data.category.DefaultCategoryDataset";
	private static final String TIME_SERIES_CLASS_NAME = "org.jfree.data.time.TimeSeriesCollection";

	private ChartDataTableAdapterFactory() {
	}

	/**
	 * The match is string equality on the canonical name, so a subclass of either dataset class is
	 * rejected with IllegalArgumentException rather than adapted. A null dataset throws
	 * NullPointerException at getClass.
	 */
	public static ChartDataTableAdapter of(Object dataset) {
		String actualClassName = dataset.getClass().getCanonicalName();
		if (actualClassName.equals(CATEGORY_DATASET_CLASS_NAME)) {
			return new CategoryDataSetTableAdapter(dataset);
		} else if (actualClassName.equals(TIME_SERIES_CLASS_NAME)) {
			return new TimeSeriesCollectionTableAdapter(dataset);
		} else {
			throw new IllegalArgumentException(String.format("Invalid dataset. Expected object must be of type %s or %s, provided %s", CATEGORY_DATASET_CLASS_NAME, TIME_SERIES_CLASS_NAME, actualClassName));
		}
	}

	/**
	 * Row and column arguments of getValue are zero-based indexes into the lists returned by
	 * getRowKeys and getColumnKeys.
	 */
	public interface ChartDataTableAdapter {
		List<String> getRowKeys();

		List<String> getColumnKeys();

		Number getValue(int row, int column);
	}

	private static class CategoryDataSetTableAdapter implements ChartDataTableAdapter {
		private final Object dataset;

		private final Method getRowKeysMethod;
		private final Method getColumnKeysMethod;
		private final Method getValueMethod;

		/**
		 * The three methods are looked up once, here; a dataset lacking any of them fails
		 * construction with a wrapped NoSuchMethodException.
		 */
		public CategoryDataSetTableAdapter(Object dataset) {
			this.dataset = dataset;
			try {
				Class<?> clazz = dataset.getClass();
				this.getRowKeysMethod = clazz.getMethod("getRowKeys");
				this.getColumnKeysMethod = clazz.getMethod("getColumnKeys");
				this.getValueMethod = clazz.getMethod("getValue", new Class[]{Integer.TYPE, Integer.TYPE});
			} catch (NoSuchMethodException ex) {
				throw new RuntimeException(ex);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getRowKeys() {
			try {
				// The cast is unchecked, so a non-String key only fails when an element is later
				// read as a String.
				return (List<String>) getRowKeysMethod.invoke(dataset);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getColumnKeys() {
			try {
				return (List<String>) getColumnKeysMethod.invoke(dataset);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public Number getValue(int row, int column) {
			try {
				return (Number) getValueMethod.invoke(dataset, row, column);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	private static class TimeSeriesCollectionTableAdapter implements ChartDataTableAdapter {
		private final Object dataset;

		private final Method getSeriesMethod;

		public TimeSeriesCollectionTableAdapter(Object dataset) {
			this.dataset = dataset;
			try {
				Class<?> clazz = dataset.getClass();
				this.getSeriesMethod = clazz.getMethod("getSeries");
			} catch (NoSuchMethodException ex) {
				throw new RuntimeException(ex);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getRowKeys() {
			try {
				List<String> result = new ArrayList<String>();
				// Series are fetched again on every call rather than cached, so each result
				// reflects the dataset's current contents.
				List<Object> series = (List<Object>) getSeriesMethod.invoke(dataset);
				for (Object ts : series) {
					result.add(ts.getClass().getMethod("getKey").invoke(ts).toString());
				}
				return result;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getColumnKeys() {
			try {
				List<TimeSeries> series = (List<TimeSeries>) getSeriesMethod.invoke(dataset);
				// Column labels come from the first series only, and getValue indexes every series
				// by the same column number, so other series are expected to line up item by item
				// with the first. An empty collection makes get(0) throw, which surfaces as a
				// RuntimeException.
				Object first = series.get(0);
				List<Object> items = (List<Object>) first.getClass().getMethod("getItems").invoke(first);
				List<String> result = new ArrayList<String>();
				for (Object item : items) {
					String period = item.getClass().getMethod("getPeriod").invoke(item).toString();
					result.add(period);
				}
				return result;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public Number getValue(int row, int column) {
			try {
				List<TimeSeries> series = (List<TimeSeries>) getSeriesMethod.invoke(dataset);
				Object rowItem = series.get(row);
				List<Object> items = (List<Object>) rowItem.getClass().getMethod("getItems").invoke(rowItem);
				Object item = items.get(column);
				// The item value is cast straight to Number, so a null value is returned
				// unchanged.
				return (Number) item.getClass().getMethod("getValue").invoke(item);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
