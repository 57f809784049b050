// PteroWrapper dashboard: plain JavaScript over the JSON API under /api/.
async function api(method, path, body) {
  const res = await fetch(path, {
    method, headers: body ? { 'Content-Type': 'application/json' } : {},
    body: body ? JSON.stringify(body) : undefined
  });
  const data = await res.json().catch(() => ({}));
  if (res.status === 401 && path !== '/api/login') { showLogin(); throw new Error(data.error || 'Not logged in.'); }
  if (!res.ok) throw new Error(data.error || ('HTTP ' + res.status));
  return data;
}

const $ = id => document.getElementById(id);
const esc = s => String(s ?? '').replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));
let refreshTimer = null;

async function showLogin() {
  clearInterval(refreshTimer);
  $('app').classList.add('hidden');
  $('logout').classList.add('hidden');
  $('login').classList.remove('hidden');
  const s = await fetch('/api/session').then(r => r.json()).catch(() => ({}));
  $('code').classList.toggle('hidden', !s.totpRequired);
}

async function login() {
  $('loginError').textContent = '';
  try {
    await api('POST', '/api/login', { password: $('password').value, code: $('code').value });
    $('password').value = ''; $('code').value = '';
    showApp();
  } catch (e) { $('loginError').textContent = e.message; }
}

function table(rows, columns) {
  if (!rows.length) return '<tr><td>None configured.</td></tr>';
  return '<tr>' + columns.map(c => '<th>' + esc(c[0]) + '</th>').join('') + '</tr>'
    + rows.map(r => '<tr>' + columns.map(c => '<td>' + esc(r[c[1]] ?? '—') + '</td>').join('') + '</tr>').join('');
}

async function refresh() {
  const o = await api('GET', '/api/overview');
  $('version').textContent = 'v' + o.version;
  const proc = [['Name', 'name'], ['State', 'state'], ['PID', 'pid'], ['Uptime', 'uptime']];
  $('node').innerHTML = table(o.node, proc);
  $('python').innerHTML = table(o.python, proc);
  $('minecraft').innerHTML = table(o.minecraft, proc);
  $('tunnels').innerHTML = table(o.tunnels, [['Name', 'name'], ['Provider', 'provider'], ['State', 'state'], ['Public URL', 'publicUrl']]);
  const d = o.discord;
  $('discord').textContent = !d.enabled ? 'Disabled.'
    : d.connected ? 'Connected as ' + d.botTag + '.'
    : 'Not connected' + (d.lastError ? ': ' + d.lastError : '.');
}

function showApp() {
  $('login').classList.add('hidden');
  $('app').classList.remove('hidden');
  $('logout').classList.remove('hidden');
  refresh().catch(() => {});
  clearInterval(refreshTimer);
  refreshTimer = setInterval(() => refresh().catch(() => {}), 3000);
}

$('loginBtn').onclick = login;
$('password').onkeydown = $('code').onkeydown = e => { if (e.key === 'Enter') login(); };
$('logout').onclick = async () => { await api('POST', '/api/logout').catch(() => {}); showLogin(); };
fetch('/api/session').then(r => r.json()).then(s => s.loggedIn ? showApp() : showLogin());
