// Growable array-backed list of objects.
public class Controller{

    public Controller(){
        this(20);
    }

    public Controller(int i){
        elements = new Object[i];
    }

    public Object get(int i){
        return elements[i];
    }

    public void add(Object obj){
        // When full, capacity grows by five slots; a list made with capacity 0 goes from 0 to 5.
        if (size == elements.length){
            Object temp[] = new Object[elements.length + 5];
            System.arraycopy(elements, 0, temp, 0, size);
            elements = temp;
        }
        elements[size++] = obj;
    }

    public Object last(){
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return elements[size - 1];
    }

    public void swap(int i, int j){
        Object temp = elements[i];
        elements[i] = elements[j];
        elements[j] = temp;
    }

    public void removeAt(int i){
        int step = i + 1;
        // Shifts later elements left by one; for example, size 4 and i = 1 copy two elements. The
        // old last slot is then cleared.
        System.arraycopy(elements, step, elements, i, size - step);
        elements[--size] = null;
    }

    public int size(){
        return size;
    }

    public void clear(){
        for (int i = 0; i < size; i++)
            elements[i] = null;

        size = 0;
    }

    private Object elements[];
    private int size;
}
