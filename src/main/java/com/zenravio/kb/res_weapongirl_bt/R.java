package com.zenravio.kb.res_weapongirl_bt;

public final class R {
	private R() {
	}

}
