/*
 * Callbacks MediationView sends on attach and detach, on each page load, on each ad click and on
 * failed tag loads.
 */
package jp.co.dorvalio.dacadssdk;

public interface MediationViewListener {
	public void onPrepareToShowMediationView();
	public void onShowMediationView();
	public void onPrepareToDismissMediationView();
	public void onDismissMediationView();
	public void onMediationViewLoadAd();
	public void onClickedMediationView();
	public void onLoadFailedMediation();
}
