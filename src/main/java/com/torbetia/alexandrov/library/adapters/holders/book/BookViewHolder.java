/*
 * Binds one BookInfo to a book cell: title, authors, cycle label, cover, badges and reading
 * progress. setContent fills the quick fields directly, then loads the Book on an AsyncTask and
 * applies page progress when it completes. refreshBook reapplies flags, progress and cover after a
 * book changes. Visibility flags come from the adapter's fillViewFlags, and the cell and menu
 * clicks report the current m_bookInfo back to the adapter.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.ListViewHolder;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widget.ProgressView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class BookViewHolder extends ListViewHolder {
	// Views
	protected FrameLayout flItem;

	protected ImageView ivCover;
	protected ImageView ivNew;
	protected TextView tvTitle;
	protected TextView tvAuthors;
	protected TextView tvCycle;
	protected TextView tvPages;
	protected View vHalo;
	protected TextView tvNumberInCycle;
	protected ProgressView vProgress;
	protected ImageView ivRead;
	protected ImageView ivMenu;

	// Members
	protected BookListAdapter m_adapter;
	/**
	 * Null until setContent runs. The click handlers and refreshBook read it, so setContent must
	 * be called first.
	 */
	protected BookInfo m_bookInfo = null;
	/**
	 * The same instance is passed back to fillViewFlags on each bind or refresh, and the returned
	 * object replaces it.
	 */
	protected BookViewFlags m_bookViewFlags = new BookViewFlags();
	/**
	 * Holds the running load so a rebind can cancel it. It is cleared when the load finishes.
	 */
	protected AsyncTask m_setContentAsyncTask = null;

	public BookViewHolder(View itemView, final BookListAdapter adapter) {
		super(itemView);

		m_adapter = adapter;

		// FRAME
		flItem = (FrameLayout) itemView.findViewById(R.id.fl_item);
		flItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// push runs before the adapter is told of the selection. It is an empty hook here.
				push(v.getContext());
				m_adapter.onBookSelected(m_bookInfo);
			}
		});
		ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
		ivNew = (ImageView) itemView.findViewById(R.id.iv_new);
		tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
		tvAuthors = (TextView) itemView.findViewById(R.id.tv_authors);
		tvCycle = (TextView) itemView.findViewById(R.id.tv_cycle);
		tvPages = (TextView) itemView.findViewById(R.id.tv_pages);
		// Set fonts
		tvTitle.setTypeface(m_adapter.m_typefaceTitle);
		// Authors and cycle views are null-checked because some layouts may omit them. Title and
		// pages views are used unchecked.
		if (tvAuthors != null)
			tvAuthors.setTypeface(m_adapter.m_typefaceText);
		if (tvCycle != null)
			tvCycle.setTypeface(m_adapter.m_typefaceText);
		tvPages.setTypeface(m_adapter.m_typefaceText);
		vHalo = itemView.findViewById(R.id.v_halo);
		tvNumberInCycle = (TextView) itemView.findViewById(R.id.tv_number_in_cycle);
		vProgress = (ProgressView) itemView.findViewById(R.id.v_progress);
		ivRead = (ImageView) itemView.findViewById(R.id.iv_read);
		ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
		ivMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_adapter.onBookMenuOpen(ivMenu, m_bookInfo);
			}
		});
	}

	@Override
	public void refreshBook(BookInfo bookInfo) {
		// A null argument refreshes the current book as it is. A non-null one applies only if it
		// equals the bound book, and its parameters are copied in. The cover is reloaded in every
		// case.
		if (bookInfo == null || m_bookInfo.equals(bookInfo)) {
			if (bookInfo != null)
				m_bookInfo.copyParams(bookInfo);
			m_bookViewFlags = m_adapter.fillViewFlags(m_bookInfo, m_bookViewFlags);
			setFlags();
			setProgress(BookUtils.getBook(m_bookInfo));
		}
		setCover(ivRead.getContext());
	}

	public BookInfo getBookInfo() {
		return m_bookInfo;
	}

	public void setContent(final Context context, BookInfo bookInfo, final int width, final int height) {
		m_bookInfo = bookInfo;

		// Set parameters
		if (width > 0)
			itemView.getLayoutParams().width = width;
		if (height > 0)
			itemView.getLayoutParams().height = height;

		// Flags are filled before setCover and setFlags, because both read them.
		m_bookViewFlags = m_adapter.fillViewFlags(m_bookInfo, m_bookViewFlags);

		// Set values
		setCover(context);
		setFlags();
		tvTitle.setText(m_bookInfo.title);

		// Async
		if (m_setContentAsyncTask != null)
			m_setContentAsyncTask.cancel(false);
		m_setContentAsyncTask = new AsyncTask<BookInfo, Void, Book>() {
			@Override
			protected Book doInBackground(BookInfo... params) {
				// Reads the m_bookInfo field rather than params.
				return BookUtils.getBook(m_bookInfo);
			}

			@Override
			protected void onPostExecute(Book book) {
				super.onPostExecute(book);
				// Clearing the field stops the next setContent from cancelling a task that has
				// already finished.
				m_setContentAsyncTask = null;
				setContentAsync(book);
			}
		}.execute(m_bookInfo);

		if (tvAuthors != null)
			tvAuthors.setText(m_bookInfo.authors);
		// With no cycle and no series, the number is hidden even if setFlags showed it. Otherwise
		// the visibility chosen by setFlags is kept.
		if (m_bookInfo.cycle.isEmpty() && m_bookInfo.series.isEmpty()) {
			tvNumberInCycle.setVisibility(View.INVISIBLE);
			if (tvCycle != null)
				tvCycle.setVisibility(View.GONE);
		} else {
			tvNumberInCycle.setText(String.valueOf(m_bookInfo.cycleNumber));
			if (tvCycle != null) {
				tvCycle.setVisibility(View.VISIBLE);
				// The cycle name wins over the series when both are present.
				if (!m_bookInfo.cycle.isEmpty())
					tvCycle.setText(m_bookInfo.cycle);
				else
					tvCycle.setText(m_bookInfo.series);
			}
		}
	}

	protected void setContentAsync(Book book) {
		setProgress(book);
	}

	protected void setProgress(Book book) {
		// Pages number
		if (book != null) {
			// Page numbers are shown one-based. For example, a start offset on page index 4 of 120
			// shows 5 and 120 in the book_pages_format string, and progress becomes 5/120 ≈ 0.042.
			tvPages.setText(String.format(LibraryApplication.getInstance().getResources().getString(R.string.book_pages_format),
					book.getPageNumber(book.getStartOffset()) + 1, book.getPagesCount()));
			tvPages.setVisibility(View.VISIBLE);
		} else
			tvPages.setVisibility(View.GONE);
		// Progress
		float progress = (book != null) ? ((float) (book.getPageNumber(book.getStartOffset()) + 1) / book.getPagesCount()) : 0.f;
		vProgress.setValue(progress);
	}

	protected void setCover(final Context context) {
		// Set cover
		ivCover.setImageResource(R.drawable.item_v1_image_background);
		int coverRadius = -1;
		// Downloaded books get a blurred cover whenever MarkRead is on; others only when MarkRead
		// is on and the book is read. The radius is a blur radius; -1 means no blur.
		if (BookUtils.isBookDownloaded(m_bookInfo)) {
			if (m_bookViewFlags.is(BookViewFlags.F.MarkRead))
				coverRadius = 10;
		} else {
			if (m_bookViewFlags.is(BookViewFlags.F.MarkRead) && m_bookInfo.isRead())
				coverRadius = 10;
		}
		BookUtils.loadBookCover(context, m_bookInfo, ivCover, true, coverRadius, new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				try {
					// Clip the bitmap to the shape of the background drawable
					Bitmap croppedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
					Canvas canvas = new Canvas(croppedBitmap);
					Paint paint = new Paint();
					Drawable shape = context.getResources().getDrawable(R.drawable.item_v1_image_background);
					shape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					shape.draw(canvas);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, 0, 0, paint);
					bitmap = croppedBitmap;
				} catch (OutOfMemoryError e) {
				}

				// Apply
				ivCover.setImageBitmap(bitmap);
			}

			// On failure or before load, the background drawable set earlier stays in place.
			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		});
	}

	protected void setFlags() {
		// The halo depends on the book's gold state, not on the view flags.
		vHalo.setVisibility(m_bookInfo.isGold() ? View.VISIBLE : View.INVISIBLE);
		ivNew.setVisibility(m_bookViewFlags.is(BookViewFlags.F.New) ? View.VISIBLE : View.INVISIBLE);
		tvNumberInCycle.setVisibility(m_bookViewFlags.is(BookViewFlags.F.ShowCycleNumber) ? View.VISIBLE : View.INVISIBLE);
		ivMenu.setVisibility(m_bookViewFlags.is(BookViewFlags.F.ShowMenu) ? View.VISIBLE : View.INVISIBLE);
		// With MarkRead, a read book shows the read icon instead of progress, and an unread one
		// shows progress only if downloaded. Without MarkRead, both are hidden.
		if (m_bookViewFlags.is(BookViewFlags.F.MarkRead)) {
			if (m_bookInfo.isRead()) {
				vProgress.setVisibility(View.INVISIBLE);
				ivRead.setVisibility(View.VISIBLE);
			} else {
				vProgress.setVisibility(BookUtils.isBookDownloaded(m_bookInfo) ? View.VISIBLE : View.INVISIBLE);
				ivRead.setVisibility(View.INVISIBLE);
			}
		} else {
			vProgress.setVisibility(View.INVISIBLE);
			ivRead.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Empty here. It is called on each cell click before selection is reported.
	 */
	protected void push(Context context) {
	}
}
