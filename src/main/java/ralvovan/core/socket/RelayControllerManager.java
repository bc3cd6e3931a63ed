/*
 * Keeps a pool of relay connections for each of two relay sites. A daemon checker thread reads the
 * pool size from configuration on each pass and opens RelayController instances until every valid
 * site has that many. On the same pass it closes extra or unusable ones, requeues completed ones,
 * and may add a one-time controller when no existing one is idle. Each site has a slot list of
 * controllers and a parallel int status array, both guarded by locking the task-list array, so
 * init must run before any other call. On shutdown the checker closes everything and nulls the
 * shared fields, which waitFor polls.
 */
package ralvovan.core.socket;

import java.util.ArrayList;
import java.util.List;

import lib.util.DataSet;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

public class RelayControllerManager implements ParamNames, CoreTypes {

	/**
	 * Index i holds relay number i+1; slot j holds the controller with count j+1, and a null entry
	 * marks a free or closed slot. The array itself is the lock for both structures.
	 */
	private static List[] relayCtrlTaskList;
	/**
	 * Parallel to the slot lists: entry count-1 is set to 1 by startRelay and to 0 when closed.
	 * The first relayPool entries are pool slots and any later ones are one-time slots.
	 */
	private static Object[] relayCtrlStatusList;
	private static RelayControllerChecker relayCtrlChecker;
	/**
	 * A configured value of 0 becomes 1, so every valid site keeps at least one connection.
	 */
	private static int relayPool;


	/** 初期化 */
	public static void init() {
		try {
			relayCtrlTaskList = new ArrayList[2];
			relayCtrlStatusList = new Object[2];
			relayCtrlChecker = new RelayControllerChecker();
			// Both arrays are assigned before the start because the thread immediately locks
			// relayCtrlTaskList.
			relayCtrlChecker.start();
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
			Statics.logger.printError("RelayControllerManager.init: "+e);
		}
	}

	public static void resetCheckInterval() {
		if(relayCtrlChecker != null) {
			// Takes effect only once backoff has begun, and wakes the checker for an immediate
			// pass.
			relayCtrlChecker.reset();
		}
	}


	/** リレーサービス管理スレッド */
	private static class RelayControllerChecker extends Thread {
		/** チェック間隔(sec) */
		private int checkInterval = 1;
		/** 開始時刻 */
		private long startTime = System.currentTimeMillis();
		/** チェック間隔変更基点の時刻 */
		private long checkTime = 0;

		/** コンストラクタ */
		public RelayControllerChecker() {
			setDaemon(true);
		}

		/** チェック間隔をリセット */
		public synchronized void reset() {
			// During the first minute checkTime is still 0, so this is a no-op and the interval is
			// already 1.
			if(checkTime != 0) {
				checkInterval = 1;
				startTime = System.currentTimeMillis();
				checkTime = 0;
				// notifyAll needs the checker's monitor; the field refers to this same thread, so
				// the lock is simply re-entered.
				synchronized(RelayControllerManager.relayCtrlChecker) {
					RelayControllerManager.relayCtrlChecker.notifyAll();
				}
			}
		}

		public void run() {
			while(true) {
				try {
					synchronized(relayCtrlTaskList) {
						//コネクションプール数を設定から取得
						relayPool = Statics.conf.getInteger("SERVER_CONF", "RELAY_POOL");
						if(relayPool == 0) relayPool = 1;

						//ホスト・ポートが重複するタスクを除外して
						//コントローラが未設定の場合は設定
						//設定済みの場合はプール数を超えた接続へ接続解除をセット
						DataSet d = new DataSet(); 
						for(int i=0; i<relayCtrlTaskList.length; i++) {
							int relayNo = i+1;
							DataSet relayInfo = SocketManager.getRelayInfo(relayNo);
							String relayHost = "";
							int relayPort = 0;
							if(relayInfo != null) {
								relayHost = relayInfo.getString("HOST");
								relayPort = relayInfo.getInteger("PORT");
							}

							List list = relayCtrlTaskList[i];
							//ホストまたはポートが存在しない場合はコントローラをクローズ
							//ホスト・ポートが重複する場合
							if(relayHost.length() == 0 || relayHost.equals("0.0.0.0") || relayPort == 0
									|| d.getString(relayHost+":"+relayPort).length() > 0) {
								//コントローラをクローズ
								if(list != null) {
									//リレーサービス状態をクローズへ
									for(int j=0; j<list.size(); j++) {
										RelayController ctrl = (RelayController)list.get(j);
										if(ctrl != null) {
											// Closing also nulls the slot in place, so the list
											// size stays fixed while iterating.
											setRelayStatus(ctrl, 0);
										}
									}
									list.clear();
								}
								// The next valid pass then builds a fresh list for this site.
								relayCtrlTaskList[i] = null;
								continue;
							}
							d.setString(relayHost+":"+relayPort, "true");

							if(list == null) {
								list = new ArrayList();
								relayCtrlTaskList[i] = list;
							}
							int cnt = 0;
							int size = list.size();
							// size is captured first; startRelay fills slot j in place because
							// count j+1 never exceeds the list size.
							for(int j=0; j<size; j++) {
								RelayController ctrl = (RelayController)list.get(j);
								//コネクションプール数以内の場合
								if(j < relayPool) {
									//コントローラが未接続の場合は接続を開始
									if(ctrl == null) {
										startRelay(relayNo, j+1);
									}
									cnt++;
								} else {
									//プール数を超えた接続は接続解除へ
									if(ctrl != null && !ctrl.isOnetime() && getRelayStatus(ctrl) == 1) {
										// Slots past the pool that are open and not one-time are
										// closed; for example, lowering RELAY_POOL from 3 to 2
										// closes slot 3.
										setRelayStatus(ctrl, 0);
									}
								}
								if(Statics.stdout)
									System.out.println("#RelayControllerManager.start: relayNo="+relayNo+" count="+(j+1)
											+" "+(ctrl == null? ""+ctrl: "onetime="+ctrl.isOnetime()));
							}
							//コネクションプール数に達してない場合、初期化（接続開始）
							cnt = relayPool - cnt;
							// cnt is now the number of missing pool slots, each appended at
							// list.size()+1. With pool 3 and one existing entry, counts 2 and 3
							// are opened.
							for(int j=0; j<cnt; j++) {
								startRelay(relayNo, list.size()+1);
							}
							//完了したコネクションコントローラを処理対象へ再投入
							for(int j=0; j<list.size(); j++) {
								RelayController ctrl = (RelayController)list.get(j);
								// Completed pool controllers are reset and queued again in
								// Statics.relays; one-time ones are left alone. A one-time request
								// is then tried for this site.
								if(ctrl != null && ctrl.completed() && !ctrl.isOnetime()) {
									ctrl.setCompleted(false);
									Statics.relays.add(ctrl);
								}
							}
							//ワンタイム接続を開始（空いているコントローラがあれば開始しない）
							startRelay(relayNo, -1);

						}
						//終了要求があった場合はコントローラをクローズ
						if(Statics.shutdown) {
							// Every open controller is closed, and the loop ends so that
							// closeRelayCtrlAll runs.
							for(int i=0; i<relayCtrlTaskList.length; i++) {
								if(relayCtrlTaskList[i] != null) {
									//リレーサービス状態をクローズへ
									List list = relayCtrlTaskList[i];
									for(int j=0; j<list.size(); j++) {
										RelayController ctrl = (RelayController)list.get(j);
										if(ctrl != null) {
											setRelayStatus(ctrl, 0);
										}
									}
								}
							}
							// The finally block still runs on break, so the thread waits one more
							// interval before the final cleanup.
							break;
						}
					}

					//60秒を越えた場合の接続状態確認インターバルを計算
					synchronized(this) {
						// The first minute checks every second; after that the interval grows with
						// the time since checkTime.
						if(System.currentTimeMillis()-startTime > 60*1000) {
							if(checkTime == 0) {
								checkTime = System.currentTimeMillis();
							}
							//経過時間に応じて間隔を延ばす（最大10秒）
							checkInterval = (int)((long)(10.0*((System.currentTimeMillis()-checkTime)/60.0))/1000);
							// The interval in seconds is elapsed ms/6000: 30000 ms gives 5, and
							// 60000 ms or more hits the 10 s cap. Below 6000 ms it is 0 and
							// becomes 1.
							if(checkInterval == 0) checkInterval = 1;
							if(checkInterval > 10) checkInterval = 10;
						}
					}
					//接続状態表示
					if(Statics.stdout && (System.currentTimeMillis()/1000)%60 == 0) {
						// This prints only when the current second is a multiple of 60, so with
						// longer intervals it can be skipped.
						printRelayStatus();
					}
				} catch(Exception e) {
					if(Statics.stdout) e.printStackTrace();
				} finally {
					try {
						synchronized(RelayControllerManager.relayCtrlChecker) {
							// resetCheckInterval's notifyAll ends this wait early.
							RelayControllerManager.relayCtrlChecker.wait(1000*checkInterval);
						}
					} catch(Exception e) {
						if(Statics.stdout) e.printStackTrace();
					}
				}
			}
			// Nulling the shared fields here is what waitFor detects.
			closeRelayCtrlAll();
		}
	}

	/**
	リレーサービスを開始(接続状態設定）
	
	@param relayNo　リレー拠点の番号
	@param count　リレー接続要求の番号、-1は未定（ワンタイム要求)
	*/
	public static RelayController startRelay(int relayNo, int count) {
		// Stays null when a one-time request is declined or an exception occurs.
		RelayController relayCtrl = null;
		try {
			boolean onetime = false;
			if(count == -1) {
				onetime = true;
			}
			synchronized(relayCtrlTaskList) {
				int[] status = (int[])relayCtrlStatusList[relayNo-1];
				//コネクションプール数より少ない場合
				if(status == null || status.length < relayPool) {
					// The site's status array is grown to at least relayPool, and existing states
					// are copied.
					int[] stat = new int[relayPool];
					//既存の接続状態配列をコピー
					if(status != null) {
						System.arraycopy(status, 0, stat, 0, status.length);
					}
					relayCtrlStatusList[relayNo-1] = stat;
					status = stat;
				}
				//ワンタイム要求の場合、コネクションプール数以降の空き番号を取得
				if(onetime) {
					int size = 1;
					L: for(;;) {
						// The first free one-time slot is searched for; when none exists, the
						// array grows by one and the retry finds the new 0. Status [1,1,1] with
						// pool 2 becomes [1,1,1,0], giving count 4.
						for(int i=relayPool; i<status.length; i++) {
							if(status[i] == 0) {
								count = i+1;
								break L;
							}
						}
						if(count == -1) {
							//空きがない場合は配列を拡張
							int[] stat = new int[status.length+size];
							System.arraycopy(status, 0, stat, 0, status.length);
							relayCtrlStatusList[relayNo-1] = stat;
							status = stat;
						}
					}
					//ビジーでないコントローラがあるかチェック
					boolean notBusy = false;
					List list = relayCtrlTaskList[relayNo-1];
					for(int i=0; i<list.size(); i++) {
						RelayController ctrl = (RelayController)list.get(i);
						if(ctrl != null && !ctrl.isBusy()) {	//isBusy=false
							notBusy = true;
							break;
						}
					}
					if(Statics.stdout)
						System.out.println("#notBusy="+notBusy);
					// Declined because an idle controller exists; a slot grown above stays 0 and
					// is reused later.
					if(notBusy) {
						return null;
					}
				} else {
					if(status.length < count) {
						// A pool count beyond the array grows it to exactly count entries.
						int[] stat = new int[count];
						System.arraycopy(status, 0, stat, 0, status.length);
						relayCtrlStatusList[relayNo-1] = stat;
						status = stat;
					}
				}
				//接続状態設定
				status[count-1] = 1;
				//接続コントローラのセット
				relayCtrl = new RelayController(relayNo, count, onetime);

				List list = relayCtrlTaskList[relayNo-1];
				//リストが足りない場合
				int cnt = count-list.size();
				// Nulls are padded so index count-1 exists: a list of size 1 with count 3 gets two
				// nulls, then slot index 2 is set.
				for(int i=0; i<cnt; i++) {
					list.add(null);
				}
				list.set(count-1, relayCtrl);
				Statics.relays.add(relayCtrl);
				
				if(Statics.stdout)
					System.out.println("#RelayControllerManager.start: relayNo="+relayNo+" count="+count+" onetime="+onetime);
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
		return relayCtrl;
	}


	/** リレーサービス接続状態を標準出力へ書き込み */
	public static void printRelayStatus() {
		try {
			System.out.println("#---------------------------------------");
			for(int i=0; i<relayCtrlStatusList.length; i++) {
				int[] status = (int[])relayCtrlStatusList[i];
				if(status == null) {
					System.out.println("#["+i+"]="+null);
					continue;
				}
				for(int j=0; j<status.length; j++) {
					System.out.println("#["+i+"]["+j+"]="+status[j]);
				}
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
	}

	/**
	リレーサービス接続中の数を返す。
	異常の場合は、カウントしない。
	
	@param relayNo リレー拠点の番号
	@return int 接続中の数
	*/
	public static int getRelayCount(int relayNo) {
		int count = 0;
		try {
			synchronized(relayCtrlTaskList) {
				//リレーコントローラタスクリスト
				List list = relayCtrlTaskList[relayNo-1];
				if(list != null) {
					for(int i=0; i<list.size(); i++) {
						RelayController ctrl = (RelayController)list.get(i);
						// Only controllers with a connected date and no errors are counted; a
						// closed site gives 0.
						if(ctrl != null && ctrl.getConnectedDate() > 0 && ctrl.getErrorCount() == 0) {
							count++;
						}
					}
				}
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
		return count;
	}

	/**
	リレーサービス接続状態を返す。

	@param relayCtrl　リレーコントローラ
	*/
	public static int getRelayStatus(RelayController relayCtrl) {
		int status = 0;
		try {
			synchronized(relayCtrlTaskList) {
				int relayNo = relayCtrl.getRelayNo();
				int count = relayCtrl.getCount();
				// A missing status array or an out-of-range count throws, is caught, and reports
				// 0.
				status = ((int[])relayCtrlStatusList[relayNo-1])[count-1];
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
		return status;
	}


	/**
	リレーサービス接続状態を設定。

	@param relayCtrl　リレーコントローラ
	@param status　リレー接続状態
	*/
	public static void setRelayStatus(RelayController relayCtrl, int status) {
		try {
			synchronized(relayCtrlTaskList) {
				int relayNo = relayCtrl.getRelayNo();
				int count = relayCtrl.getCount();
				if(status == 0) {
					//クローズ
					relayCtrl.stop();
					relayCtrl.close();
					relayCtrlTaskList[relayNo-1].set(count-1, null);
				} 
				((int[])relayCtrlStatusList[relayNo-1])[count-1] = status;
				if(Statics.stdout)
					System.out.println("#RelayControllerManager.setStatus: relayNo="+relayNo+" count="+count+" status="+status);
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
	}

	/**
	リレーコントローラリストを返す。

	@return	 List リレーコントローラリスト
	*/
	public static List getRelayCtrlList() {
		// This is a snapshot of the non-null controllers; it is empty once the fields are nulled.
		List list = new ArrayList();
		try {
			//未接続の場合
			if(relayCtrlTaskList == null) {
				return list;
			}

			synchronized(relayCtrlTaskList) {
				for(int i=0; i<relayCtrlTaskList.length; i++) {
					List l = relayCtrlTaskList[i];
					if(l != null) {
						for(int j=0; j<l.size(); j++) {
							RelayController ctrl = (RelayController)l.get(j);
							if(ctrl != null) {
								list.add(ctrl);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
		return list;
	}

	/**
	リレーコントローラリストをクローズする。
	*/
	private static void closeRelayCtrlAll() {
		try {
			synchronized(relayCtrlTaskList) {
				for(int i=0; i<relayCtrlTaskList.length; i++) {
					List l = relayCtrlTaskList[i];
					if(l != null) {
						for(int j=0; j<l.size(); j++) {
							RelayController ctrl = (RelayController)l.get(j);
							if(ctrl != null) {
								ctrl.close();
							}
						}
					}
				}
				// After this, methods that lock relayCtrlTaskList fail inside their try and return
				// defaults.
				relayCtrlTaskList = null;
				relayCtrlStatusList = null;
				relayCtrlChecker = null;
			}
		} catch(Exception e) {
			if(Statics.stdout) e.printStackTrace();
		}
	}

	/**
	クローズ処理待ち

	@return true: 終了、false: 未終了
	*/
	public static boolean waitFor() {
		try {
			if(Statics.stdout) System.out.println("RelayControllerManager.waitFor: SocketManager START");
			//60秒間待ち
			for(int i=0; i<60; i++) {
				if(relayCtrlTaskList == null) {
					return true;
				}
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					if(Statics.stdout) e.printStackTrace();
				}
			}
			if(Statics.stdout) System.out.println("RelayControllerManager.waitFor: SocketManager END");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isConnected() {
		try {
			//どちらかが接続されていればOK	
			int relayCnt=0;
			// The result is true when at least one of the two sites has a healthy connection.
			relayCnt += getRelayCount(1) > 0 ? 1:0;
			relayCnt += getRelayCount(2) > 0 ? 1:0;
			if(relayCnt <= 0) {
				return false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
