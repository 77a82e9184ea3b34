package com.rallenex.m8;

import android.content.Context;
import android.view.View;

/**
 * The keyboard view that M8 creates, fills with a KeyboardLayout and listens to.
 */
public class M8KeyboardView extends View
{
	public interface OnKeyboardActionListener
	{
		void onKey(int primaryCode);
		void onText(CharSequence text);
		void swipeDown();
		void sendDeleteKey();
	}

	private OnKeyboardActionListener mListener;
	private M8 mService;
	private KeyboardLayout mKeyboard;
	private M8CandidateView mCandidateView;
	private boolean mShifted = false;
	private int mCandidateHeight = 0;
	private boolean mShowFixedCandidate = false;
	private boolean mNoFixedCandidate = false;

	public M8KeyboardView(Context context)
	{
		super(context);
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener)
	{
		mListener = listener;
	}

	public void assignServiceContainer(M8 service)
	{
		mService = service;
	}

	public void assignKeyboard(KeyboardLayout keyboard)
	{
		mKeyboard = keyboard;
		requestLayout();
		invalidate();
	}

	public void setShiftState(boolean shifted)
	{
		mShifted = shifted;
		invalidate();
	}

	public boolean getShiftState()
	{
		return mShifted;
	}

	public void ChangeKey(int oldCode, int newCode, String label)
	{
	}

	public void closing()
	{
	}

	public void setCandidateView(M8CandidateView candidateView)
	{
		mCandidateView = candidateView;
	}

	public void setCandidate(int height)
	{
		mCandidateHeight = height;
		requestLayout();
	}

	public void showFixedCandidate(boolean show)
	{
		mShowFixedCandidate = show;
		invalidate();
	}

	public void noFixedCandidate(boolean none)
	{
		mNoFixedCandidate = none;
		invalidate();
	}
}
