/*
 * Shows a titled Android dialog that lists the given items and reports the user's pick back
 * through callbacks. Callers set up an instance through chained setters (selection consumer,
 * cancel action, title resource, optional row renderer, divider drawable and height) and then call
 * show(), which reads those fields at that moment. Without a renderer, each row is the
 * String.valueOf text of its item. With a renderer, the inner adapter inflates a row per item and
 * lets the renderer fill its TextView. The divider drawable chosen by a toPadding method also
 * selects the base height that getPaddingHeight adds to padding_height.
 */
package com.prirotia.holyrics.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.function.BiConsumer;

import java.util.List;

public class ListItemChooser<T> {

    /**
     * Drawable resource used as the list divider; it starts as divider_padding_1 and changes only
     * through the toPadding methods.
     */
    private int padding_id;
    /**
     * Extra divider height in dp, added to the drawable's base height; values below 1 count as 1
     * in getPaddingHeight.
     */
    private int padding_height;
    private final Context context;
    private final List<T> items;
    /**
     * Receives the zero-based index and the chosen item; if it stays null, a click only closes the
     * dialog.
     */
    private BiConsumer<Integer, T> consumer;
    private Runnable oncancel;
    private int title;
    /**
     * When set, show() switches to a single-choice list backed by ListItemAdapter instead of plain
     * strings.
     */
    private BiConsumer<TextView, T> renderer;

    public ListItemChooser(Context context, List<T> items) {
        this.padding_id = R.drawable.divider_padding_1;
        this.padding_height = 1;
        this.title = R.string.word_select;
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public List getItems() {
        return items;
    }

    public BiConsumer<Integer, T> getConsumer() {
        return consumer;
    }

    /**
     * *
     * <p>
     * O Consumer possui 2 parâmetros: 1. O índice selecionado pelo usuário
     * (parte de 0 até a quantidade de itens) 2. O item correspondente ao índice
     * selecionado
     *
     * @return
     */
    public ListItemChooser<T> setConsumer(BiConsumer<Integer, T> consumer) {
        this.consumer = consumer;
        return this;
    }

    public Runnable getOncancel() {
        return oncancel;
    }

    public ListItemChooser<T> setOncancel(Runnable oncancel) {
        this.oncancel = oncancel;
        return this;
    }

    public int getTitle() {
        return title;
    }

    public ListItemChooser<T> setTitle(int title) {
        this.title = title;
        return this;
    }

    private ListItemChooser<T> setPadding(int id) {
        this.padding_id = id;
        return this;
    }

    public ListItemChooser<T> setRenderer(BiConsumer<TextView, T> renderer) {
        this.renderer = renderer;
        return this;
    }

    /**
     * *
     * <p>
     * Usa a imagem de divider_padding_1 como separador de itens na Listview do
     * Dialog<br/>
     * Essa é a configuração para o paddingHeight default
     *
     * @return
     */
    public ListItemChooser<T> toPadding1() {
        return setPadding(R.drawable.divider_padding_1);
    }

    /**
     * *
     * <p>
     * Usa a imagem de divider_padding_2 como separador de itens na Listview do
     * Dialog
     *
     * @return
     */
    public ListItemChooser<T> toPadding2() {
        return setPadding(R.drawable.divider_padding_2);
    }

    /**
     * *
     * <p>
     * Usa a imagem de divider_padding_4 como separador de itens na Listview do
     * Dialog
     *
     * @return
     */
    public ListItemChooser<T> toPadding4() {
        return setPadding(R.drawable.divider_padding_4);
    }

    /**
     * *
     * <p>
     * Usa a imagem de divider_padding_8 como separador de itens na Listview do
     * Dialog
     *
     * @return
     */
    public ListItemChooser<T> toPadding8() {
        return setPadding(R.drawable.divider_padding_8);
    }

    public int getPadding_height() {
        return padding_height;
    }

    /**
     * *
     * <p>
     * Incrementa a altura da imagem utilizada como separador de itens
     *
     * @param padding_height
     * @return
     */
    public ListItemChooser<T> setPadding_height(int padding_height) {
        this.padding_height = padding_height;
        return this;
    }

    /**
     * Does nothing unless UtilsUI.validateEmpty accepts the context and item list; otherwise it
     * builds and shows a new dialog on each call.
     */
    public void show() {
        if (UtilsUI.validateEmpty(context, items)) {
            final DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int item) {
                    if (consumer != null) {
                        consumer.accept(item, items.get(item));
                    }
                    // A single-choice list does not close itself on click, so in the renderer path
                    // this dismiss is what closes the dialog; it runs through Utils.safeException.
                    Utils.safeException(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            };
            // A selection dismisses the dialog rather than cancelling it, so this listener fires
            // only for a cancel such as Back, not after a pick.
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (oncancel != null) {
                        oncancel.run();
                    }
                }
            };

            // Plain-list labels are String.valueOf of each item, so a null item shows as "null".
            String[] itemsToString = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemsToString[i] = String.valueOf(items.get(i));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setOnCancelListener(cancelListener);

            if (renderer == null) {
                builder.setItems(itemsToString, onclick);
            } else {
                // The -1 leaves no row pre-checked.
                builder.setSingleChoiceItems(new ListItemAdapter(), -1, onclick);
            }
            AlertDialog dialog = builder.create();
            ListView listView = dialog.getListView();
            // Any failure while setting the divider is ignored, and the dialog is shown anyway.
            try {
                listView.setDivider(context.getResources().getDrawable(padding_id));
                // The height comes from getPaddingHeight in dp and is converted to pixels by
                // Utils.dpToPx.
                listView.setDividerHeight(Utils.dpToPx(getPaddingHeight(), context));
            } catch (Exception e) {
            }
            dialog.show();
        }
    }

    /**
     * The base dp height is 2, 4, 8 or 16 for divider_padding_1, _2, _4 or _8, plus padding_height
     * floored at 1. For example, toPadding4 with setPadding_height(3) gives 8 + 3 = 11 dp, and the
     * defaults give 2 + 1 = 3 dp. Any other drawable id falls back to 3.
     */
    private int getPaddingHeight() {
        int paddingHeight;
        switch (padding_id) {
            case R.drawable.divider_padding_1: {
                paddingHeight = 2 + Math.max(padding_height, 1);
                break;
            }

            case R.drawable.divider_padding_2: {
                paddingHeight = 4 + Math.max(padding_height, 1);
                break;
            }
            case R.drawable.divider_padding_4: {
                paddingHeight = 8 + Math.max(padding_height, 1);
                break;
            }
            case R.drawable.divider_padding_8: {
                paddingHeight = 16 + Math.max(padding_height, 1);
                break;
            }
            default: {
                paddingHeight = 3;
                break;
            }
        }
        return paddingHeight;
    }

    /**
     * Adapter for the renderer path: one row per element of the enclosing chooser's items, with
     * the position used as the row id.
     */
    public class ListItemAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public ListItemAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            T item = items.get(position);
            // A recycled row is reused as it is; only a missing one is inflated, with no parent.
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_single, null);
            }
            TextView textView = view.findViewById(android.R.id.text1);
            if (renderer != null) {
                // Exceptions thrown by the renderer are dropped, so one bad item does not stop the
                // list from drawing.
                try {
                    renderer.accept(textView, item);
                } catch (Exception e) {
                }
            } else {
                textView.setText(String.valueOf(item));
            }
            return view;
        }

    }

}
