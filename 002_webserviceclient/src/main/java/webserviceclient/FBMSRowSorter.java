package webserviceclient;

import java.text.Collator;
import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * <b>FBMSRowSorter</b><br>
 * Row sorter of the tables: texts (and mails by their subject) are compared language
 * sensitive and case insensitive, values of the own value classes (FBMSDateTime, FBMSSize,
 * TimeSpan, Boolean ...) by their natural order, empty cells first.
 */
public class FBMSRowSorter extends TableRowSorter<TableModel> {

    /** Comparator used for all columns. */
    private static final Comparator<Object> comparator = new Comparator<Object>() {

        private final Collator collator = Collator.getInstance();

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (o1 instanceof String || o1 instanceof Mail || o1.getClass() != o2.getClass() || !(o1 instanceof Comparable)) {
                return collator.compare(o1.toString(), o2.toString());
            }
            return ((Comparable<Object>) o1).compareTo(o2);
        }
    };

    /**
     * Creates a row sorter for the given model.
     *
     * @param model the table model to sort
     */
    public FBMSRowSorter(TableModel model) {
        super(model);
    }

    @Override
    public Comparator<?> getComparator(int column) {
        return comparator;
    }

    @Override
    protected boolean useToString(int column) {
        return false;
    }
}
