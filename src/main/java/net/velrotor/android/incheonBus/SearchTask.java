package net.velrotor.android.incheonBus;

/**
 * The search thread of SearchActivity: while the screen is active, queues the keyword whenever
 * the user changes it and runs the queued searches one at a time.
 */
class SearchTask implements Runnable {

	private SearchActivity activity;
	
	SearchTask(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String lastKeyword = activity.keywordInput.getText().toString().trim();
		
		while (activity.searchActive) {
			String keyword = activity.keywordInput.getText().toString().trim();
			if (!keyword.equals(lastKeyword)) {
				lastKeyword = keyword;
				if (keyword.length() > 0) {
					activity.pendingKeywords.add(keyword);
				}
			}
			
			activity.processNextKeyword();
			
			try { Thread.sleep(200); } catch (InterruptedException e) { return; }
		}
	}
}
